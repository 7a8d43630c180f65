/*
 * Stores sysbench run records and supports lookup by id, newest-first paging, fetching the run
 * with the highest id, and bulk deletion of a list of ids.
 */
package com.velnovel.benchmarkboot.repo;

import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SysbenchRunRepository extends JpaRepository<SysbenchRunInfo, Long>, JpaSpecificationExecutor<SysbenchRunInfo> {
	SysbenchRunInfo findById(Integer id);

	/**
	 * The derived query sorts by createdAt, newest first, and the Pageable limits how many rows
	 * come back.
	 */
	List<SysbenchRunInfo> findAllByOrderByCreatedAtDesc(Pageable pageable);

	SysbenchRunInfo findTopByOrderByIdDesc();

	@Modifying
	@Query("DELETE FROM SysbenchRunInfo t WHERE t.id IN (:idList)")
	void deleteByIdList(@Param("idList") List<Integer> idList);
}

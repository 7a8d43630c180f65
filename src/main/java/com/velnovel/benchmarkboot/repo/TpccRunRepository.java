/*
 * Stores TPC-C run records and supports lookup by id, fetching the run with the highest id, and
 * bulk deletion of a list of ids.
 */
package com.velnovel.benchmarkboot.repo;

import com.velnovel.benchmarkboot.entity.TpccRunInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TpccRunRepository extends JpaRepository<TpccRunInfo, Long>, JpaSpecificationExecutor<TpccRunInfo> {
	TpccRunInfo findById(Integer id);

	TpccRunInfo findTopByOrderByIdDesc();

	/**
	 * This bulk JPQL delete removes rows without loading entities and needs a surrounding
	 * transaction.
	 */
	@Modifying
	@Query("DELETE FROM TpccRunInfo t WHERE t.id IN (:idList)")
	void deleteByIdList(@Param("idList") List<Integer> idList);
}

/*
 * Stores TPC-H run records and supports lookup by a single id or a list of ids, fetching the run
 * with the highest id, and bulk deletion.
 */
package com.velnovel.benchmarkboot.repo;

import com.velnovel.benchmarkboot.entity.TpchRunInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TpchRunRepository extends JpaRepository<TpchRunInfo, Long>, JpaSpecificationExecutor<TpchRunInfo> {
	TpchRunInfo findById(Integer id);

	TpchRunInfo findTopByOrderByIdDesc();

	/**
	 * This bulk JPQL delete runs without loading entities and needs a surrounding transaction.
	 */
	@Modifying
	@Query("DELETE FROM TpchRunInfo t WHERE t.id IN (:idList)")
	void deleteByIdList(@Param("idList") List<Integer> idList);

	/**
	 * Returns only the ids that match, so unknown ids are left out of the result.
	 */
	@Query("SELECT t FROM TpchRunInfo t WHERE t.id IN (:idList)")
	List<TpchRunInfo> findByIdList(@Param("idList") List<Integer> idList);
}

/*
 * Looks up stored database connection records by host and port or by integer id, and deletes them
 * by integer id.
 */
package com.velnovel.benchmarkboot.repo;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DbInfoRepository extends JpaRepository<BenchmarkDbInfo, Long> {

	/**
	 * The host binds to ?1 and the port to ?2, and a single record is returned.
	 */
	@Query("select db from BenchmarkDbInfo db where db.host = ?1 and db.port = ?2")
	BenchmarkDbInfo findByHostAndPort(String host, Integer port);

	void deleteById(Integer id);

	BenchmarkDbInfo findById(Integer id);
}

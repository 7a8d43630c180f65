/*
 * Holds the parameters of a balance transfer test: starting balance, account count, worker thread
 * counts and run time. from() builds it from a JSONObject. The four required values are read once
 * and kept final. The run time and the optional replica and flashback thread counts fall back to
 * defaults when their keys are absent, and they can still be changed through setters. Bean
 * validation annotations bound the fields, and runValidate() adds a rule on short run times.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONObject;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 余额转账测试参数
 *
 */

@ToString
@EqualsAndHashCode
public class TransferProperty extends BaseRunProperty {
	/**
	 * 30 * 60 = 1800 seconds, so a map without "time" runs for 30 minutes.
	 */
	private static final int DEFAULT_RUN_TIME_SECOND = 30 * 60;

	/**
	 * Default for every optional thread count; per the field comments, 0 leaves that kind of test
	 * off.
	 */
	public static final int DISABLE_THREADS = 0;

	/**
	 * 账户初始化余额
	 */
	@NotNull
	@Min(value = 0, message = "余额不能小于0")
	private final int balance;

	/**
	 * 账户数（表数目）
	 */
	@NotNull
	@Min(value = 1, message = "多少个账户")
	private final int tableSize;

	/**
	 * 简单转账事务执行线程数
	 */
	@NotNull
	@Min(value = 1, message = "转账并发度不能小于1")
	private final int simpleThreads;

	/**
	 * 资金校验线程数
	 */
	@NotNull
	@Min(value = 1, message = "余额校验并发度不能小于1")
	private final int checkBalanceThreads;

	/**
	 * 测试Polarx备库所需要的并发度。默认为0，不开启。
	 */
	private int replicaThreads;

	/**
	 * 测试Polarx Session HINT 备库所需要的并发度。默认为0，不开启。
	 */
	private int replicaSessionHintThreads;
	/**
	 * 测试Flashback Query。默认为0，不开启。
	 */
	private int flashbackThreads;

	/**
	 * 测试PolarX备库闪回QUERY所需要的并发度。默认为0，不开启。
	 */
	private int replicaFlashbackThreads;


	/**
	 * 测试时间（秒），大于0时至少30秒
	 */
	@Min(value = 0, message = "运行时间不能小于0s")
	private int time;

	/**
	 * @param balance 账户初始化余额
	 * @param tableSize 账户数（表数目）
	 * @param simpleThreads 简单转账事务执行线程数
	 * @param checkBalanceThreads 资金校验线程数
	 */
	protected TransferProperty(int balance, int tableSize, int simpleThreads, int checkBalanceThreads) {
		this.balance = balance;
		this.tableSize = tableSize;
		this.simpleThreads = simpleThreads;
		this.checkBalanceThreads = checkBalanceThreads;
	}

	protected TransferProperty(JSONObject propertyMap){
		this(propertyMap.getIntValue("balance"),
				propertyMap.getIntValue("tableSize"),
				propertyMap.getIntValue("simpleThreads"),
				propertyMap.getIntValue("checkBalanceThreads")
		);
		// getOrDefault returns the stored object, which must be an Integer for the cast to
		// succeed; the default applies only when the key is absent, not when it is mapped to null.
		this.time = (Integer) propertyMap.getOrDefault("time", DEFAULT_RUN_TIME_SECOND);
		this.replicaThreads = (Integer) propertyMap.getOrDefault("replicaThreads", DISABLE_THREADS);
		this.replicaSessionHintThreads = (Integer) propertyMap.getOrDefault("replicaSessionHintThreads", DISABLE_THREADS);
		this.flashbackThreads = (Integer) propertyMap.getOrDefault("flashbackThreads", DISABLE_THREADS);
		this.replicaFlashbackThreads = (Integer) propertyMap.getOrDefault("replicaFlashbackThreads", DISABLE_THREADS);
	}

	public static TransferProperty from(JSONObject propertyMap) {
		return new TransferProperty(propertyMap);
	}

	@Override
	public void runValidate(){
		if (time > 0 && time < 30) {
			throw new UnsupportedOperationException("Do not support less than 30-second running time");
		}
	}

	@NotNull
	public int getBalance() {
		return balance;
	}

	@NotNull
	public int getTableSize() {
		return tableSize;
	}

	@NotNull
	public int getSimpleThreads() {
		return simpleThreads;
	}

	@NotNull
	public int getCheckBalanceThreads() {
		return checkBalanceThreads;
	}

	public int getReplicaThreads() {
		return replicaThreads;
	}

	public int getReplicaSessionHintThreads() {
		return replicaSessionHintThreads;
	}

	public int getFlashbackThreads() {
		return flashbackThreads;
	}

	public int getReplicaFlashbackThreads() {
		return replicaFlashbackThreads;
	}

	public int getTime() {
		return time;
	}

	public void setReplicaThreads(final int replicaThreads) {
		this.replicaThreads = replicaThreads;
	}

	public void setReplicaSessionHintThreads(final int replicaSessionHintThreads) {
		this.replicaSessionHintThreads = replicaSessionHintThreads;
	}

	public void setFlashbackThreads(final int flashbackThreads) {
		this.flashbackThreads = flashbackThreads;
	}

	public void setReplicaFlashbackThreads(final int replicaFlashbackThreads) {
		this.replicaFlashbackThreads = replicaFlashbackThreads;
	}

	public void setTime(final int time) {
		this.time = time;
	}
}

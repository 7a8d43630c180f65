/*
 * Parses a comma-separated list of host:port entries into an ordered list of (host, port) pairs
 * and keeps the raw input string; instances come only from parse. Any failure, including a bad
 * port number, surfaces as one IllegalArgumentException that names the whole input. The formatted
 * getters rejoin hosts and ports as two parallel comma-separated strings, so "a:1,b:2" gives "a,b"
 * and "1,2".
 */
package com.velnovel.benchmarkboot.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.util.Pair;

public class LoadBalanceAddr {

    private final List<Pair<String, Integer>> addrList = new ArrayList<>();
    private final String addr;

    public static LoadBalanceAddr parse(String addr) {
        return new LoadBalanceAddr(addr);
    }

    private LoadBalanceAddr(String addr) {
        try {
            // Commons-lang split drops empty tokens and returns null for null input. So "a:1,,b:2"
            // yields two entries, and null, "" or "," reach the empty check.
            String[] addrs = StringUtils.split(addr, ',');
            if (addrs == null || addrs.length == 0) {
                throw new IllegalArgumentException("Empty addrs split by ','");
            }
            for (String s : addrs) {
                addrList.add(parseSingleAddr(s));
            }
        } catch (Exception e) {
            // Wraps the inner IllegalArgumentException, NumberFormatException and
            // NullPointerException alike, keeping the original as the cause.
            throw new IllegalArgumentException("Failed to parse load balance address: " + addr, e);
        }
        this.addr = addr;
    }

    /**
     * 解析单个host为{host: port}对
     *
     * @param addr 单个addr
     * @return {host: port}对
     */
    private Pair<String, Integer> parseSingleAddr(String addr) {
        if (addr == null) {
            throw new NullPointerException();
        }
        String[] strs = StringUtils.split(addr, ':');
        // Adjacent ':' also collapse, so "h::80" parses as h and 80, while "h" or "h:1:2" are
        // rejected.
        if (strs == null || strs.length != 2) {
            throw new IllegalArgumentException("Failed to parse: " + addr);
        }
        String host = strs[0];
        Integer port = Integer.parseInt(strs[1]);
        return Pair.of(host, port);
    }

    public String getFormattedHost() {
        return addrList.stream().map(Pair::getFirst).collect(Collectors.joining(","));
    }

    public String getFormattedPort() {
        return addrList.stream().map(pair -> pair.getSecond().toString()).collect(Collectors.joining(","));
    }

    public List<Pair<String, Integer>> getAddrList() {
        // Returns the internal mutable list itself, not a copy.
        return addrList;
    }

    public String getAddr() {
        return addr;
    }

    /**
     * @return 负载均衡地址列表中的第一个地址
     */
    public Pair<String, Integer> getFirstAddrPair() {
        // The constructor guarantees at least one entry, so this does not throw on an instance
        // built by parse.
        return addrList.get(0);
    }

}

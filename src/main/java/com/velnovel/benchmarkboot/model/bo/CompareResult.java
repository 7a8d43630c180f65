/*
 * Collects logged benchmark run records into one growing list for comparison, starting empty or
 * from a given list.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class CompareResult<T extends ILoggedBenchmarkRunInfo> {

    private List<T> taskResultList;

    public CompareResult() {
        this.taskResultList = new ArrayList<>();
    }

    public CompareResult(List<T> taskList) {
        // A null list is rejected at once; a non-null one is copied, so later changes to the
        // caller's list do not show here.
        if (taskList == null) {
            throw new NullPointerException();
        }
        this.taskResultList = new ArrayList<>(taskList.size());
        this.taskResultList.addAll(taskList);
    }

    public void addResult(T task) {
        taskResultList.add(task);
    }
}

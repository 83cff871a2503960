/*
 * Carries one page of a paged query. The page number and page size are fixed when it is built. The
 * rows and the total count are set afterwards and stay null until then.
 */
package com.pelvaren.auth.config;

import java.util.List;

/**
 * 分页结果
 */
public class Page {

    /** 当前页 */
    private final int current;

    /** 每页条数 */
    private final int size;

    /** 当前页数据 */
    private List<?> records;

    /** 总条数 */
    private Long total;

    public Page(int current, int size) {
        this.current = current;
        this.size = size;
    }

    public int getCurrent() {
        return current;
    }

    public int getSize() {
        return size;
    }

    public List<?> getRecords() {
        return records;
    }

    public void setRecords(List<?> records) {
        this.records = records;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}

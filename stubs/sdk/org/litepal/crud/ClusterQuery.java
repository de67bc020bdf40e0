/*
 * Stand-in for LitePal 1.x's ClusterQuery (org.litepal.crud; not on Maven Central): a query over one
 * model's table built from where(conditions), order, limit and offset; the condition's values are
 * bound as SQL parameters.
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    String[] conditions;
    String orderBy;
    Integer limit;
    Integer offset;

    ClusterQuery() {
    }

    public ClusterQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        this.limit = value;
        return this;
    }

    public ClusterQuery offset(int value) {
        this.offset = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return find(modelClass, false);
    }

    public <T> List<T> find(Class<T> modelClass, boolean isEager) {
        return DataSupport.query(modelClass, conditions, orderBy, limitClause(limit), isEager);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = DataSupport.query(modelClass, conditions, orderBy, limitClause(1), false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** SQLite's "offset,count" form; a count of -1 means no limit. */
    private String limitClause(Integer count) {
        if (count == null && offset == null) {
            return null;
        }
        return (offset == null ? 0 : offset) + "," + (count == null ? -1 : count);
    }
}

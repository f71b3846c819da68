/*
 * Stand-in for ActiveAndroid's query.From (ActiveAndroid cannot be had from the registries here):
 * SELECT * FROM <table> WHERE <clause> AND <clause> ... ORDER BY <order> LIMIT <n>, with the
 * clauses pasted in as given and every argument bound as text (a Boolean as 1 or 0).
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private final List<String> clauses = new ArrayList<String>();
    private final List<String> arguments = new ArrayList<String>();
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        clauses.add(clause);
        for (Object arg : args) {
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    String toSql() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(Cache.getTableName(type));
        for (int i = 0; i < clauses.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(clauses.get(i));
        }
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        return sql.toString();
    }

    /** The matching rows, an empty list when none match. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) Cache.query(type, toSql(), arguments.toArray(new String[0]));
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        limit = 1;
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}

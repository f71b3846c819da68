/*
 * Stand-in for ActiveAndroid's query.Select (ActiveAndroid cannot be had from the registries
 * here): starts a "SELECT * FROM <table>" query.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}

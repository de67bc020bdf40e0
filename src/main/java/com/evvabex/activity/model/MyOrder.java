/*
 * Holds five strings filled through setters, with no checks. The amount, date and time stay text,
 * so the list shows them as given and any sorting or total must parse them first; ordering by when
 * an order was placed needs both date and time.
 */
package com.evvabex.activity.model;

/** One row of the order list: product name, amount, and the date and time it was placed. */
public class MyOrder {
    private String id, orderName, orderValue, orderDate, orderTime;

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(String orderValue) {
        this.orderValue = orderValue;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }
}

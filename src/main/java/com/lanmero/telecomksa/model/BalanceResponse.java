/*
 * Gson fills whichever key the answer holds; the other field stays null.
 */
package com.lanmero.telecomksa.model;

/**
 * Answer of the balance web service, read by Gson: {"balance":"12.5"} or {"credit":...}.
 */
public class BalanceResponse {
    private String balance;
    private String credit;

    public String getBalance() {
        return balance;
    }

    public String getCredit() {
        return credit;
    }
}

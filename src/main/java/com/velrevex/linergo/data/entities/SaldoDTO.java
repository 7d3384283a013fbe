/*
 * Carries an account's balance data: balance, amount to pay and bill amount as BigDecimal so
 * decimal money values stay exact, plus billing period, masked owner name, file URL and the update
 * time. Only accountId and toPay have setters; the other fields can only be read here.
 */
package com.velrevex.linergo.data.entities;

import java.math.BigDecimal;

public class SaldoDTO {
    private String accountId;
    private BigDecimal balance;
    /**
     * Kept as text; nothing here converts it to a date.
     */
    private String balanceUpdateDatetime;
    private String ownerFioMasked;
    private BigDecimal toPay;
    private BigDecimal billAmount;
    private String billingPeriod;
    private String fileUrl;

    public BigDecimal getToPay() {
        return toPay;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setToPay(BigDecimal toPay) {
        this.toPay = toPay;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public String getBalanceUpdateDatetime() {
        return balanceUpdateDatetime;
    }

    public String getOwnerFioMasked() {
        return ownerFioMasked;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}

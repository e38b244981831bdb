/*
 * Checked account exception that also carries the account id, amount and third-party payload.
 * Those three are set through setters after construction.
 */
package com.je.shoppingmall.exception;

/**
 * 支付异常，带上账户、金额与第三方应答
 */
public class PayException extends AccountException {
	private String accountId;
	private double amount;
	private String payload;

	public PayException(String message, String errorCode) {
		super(message, errorCode);
	}

	public void setAccountId(String accountId) { this.accountId = accountId; }
	public void setAmount(double amount) { this.amount = amount; }
	public void setPayload(String payload) { this.payload = payload; }
}

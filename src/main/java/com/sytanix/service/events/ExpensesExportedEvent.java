package com.sytanix.service.events;

@SuppressWarnings("UnusedDeclaration")
public class ExpensesExportedEvent {

	/**
	 * Amount and currency code of the exported expense; the amount may be null.
	 */
	private final Double amount;
	private final String currency;

	public ExpensesExportedEvent(Double amount, String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	public Double getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}
}

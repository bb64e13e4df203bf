package com.sytanix.service.events;

// Triggered by ExpenseItemUploader
public class ReceiptUploadedEvent {
}

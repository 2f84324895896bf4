package com.milavio.interfaces;

import com.milavio.ui.views.ContactDetailsSingleDataView;

/**
 * The taps on a details screen's data: numbers (tap, long press, SMS, WhatsApp), e-mails,
 * addresses and websites.
 */
public interface IContactDetailsListener {
    void onPhoneNumberClick(String phoneNumber);

    void onPhoneNumberLongClick(String phoneNumber, ContactDetailsSingleDataView dataView);

    void onSendEmailClick(String email);

    void onSmsClick(String phoneNumber);

    void onAddressClick(String address);

    void onWebsiteClick(String website);

    void onWhatsAppClick(String normalizedPhoneNumber);
}

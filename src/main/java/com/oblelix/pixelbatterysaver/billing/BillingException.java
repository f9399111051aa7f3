/*
 * Checked exception for billing failures that carries only a message.
 */
package com.oblelix.pixelbatterysaver.billing;

class BillingException extends Exception {

    BillingException(String message) {
        super(message);
    }
}

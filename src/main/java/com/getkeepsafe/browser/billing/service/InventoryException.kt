/*
 * Turns a PurchaseError from an inventory lookup into an exception whose message carries the
 * error's code and message.
 */
package com.getkeepsafe.browser.billing.service

import com.getkeepsafe.cashier.PurchaseError

class InventoryException(error: PurchaseError) :
    Exception("Encountered error ${error.code}:${error.message} while obtaining inventory")

/*
 * Request body of the device-type update: transactionId plus a nested update object.
 */
package com.prirovia.gateway.data

data class UpdateDeviceType(val deviceType: String)

data class UpdateDeviceTypeBody(val transactionId: String, val update: UpdateDeviceType)

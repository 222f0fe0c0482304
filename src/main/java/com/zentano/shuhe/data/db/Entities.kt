/*
 * Generates random 32-character hex ids by stripping dashes from UUIDs.
 */
package com.zentano.shuhe.data.db

import java.util.UUID

fun newUid(): String = UUID.randomUUID().toString().replace("-", "")

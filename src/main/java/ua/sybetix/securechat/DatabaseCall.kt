/*
 * Runs a block on the IO dispatcher, blocking the caller until it returns.
 */
package ua.sybetix.securechat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun <T> databaseCall(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

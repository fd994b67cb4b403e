/*
 * Holds three bytes named action, command id and argument.
 */
package com.tellalin.pro.conf.work.model

data class Response(val action: Byte, val commandId: Byte, val argument: Byte)

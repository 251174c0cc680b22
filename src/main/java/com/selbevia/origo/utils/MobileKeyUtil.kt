/*
 * Builds one SHA-1 hex hash per mobile key. A key with no serial number gets an empty string.
 */
package com.selbevia.origo.utils

import com.selbevia.origo.api.OrigoAdditionalMetadata
import com.selbevia.origo.api.OrigoMobileKeysApi

fun getCredentialSerialNumberHashes(): List<String>{
    val list = mutableListOf<String>()
    try {
        val instance = OrigoMobileKeysApi.getInstance()
        // If any exception is thrown, it is printed and the hashes collected so far are still
        // returned.
        instance.mobileKeys.listMobileKeys().forEachIndexed{ index, mobileKey ->
            list.add(OrigoAdditionalMetadata(index).credentialSerialNumber?.let { sha1HashInHex(it) }?:"")
        }
    }catch (e:Exception){
       e.printStackTrace()
    }
    return list
}

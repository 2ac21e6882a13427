package com.belbenix.unitvpro

/**
 * The login reply's server_info block; the app reads none of its fields.
 */
class ServerInfo

package com.belbenix.unitvpro

// Tipos de conteúdo
enum class ContentType { LIVE, VOD, SERIES }

package com.dralevo.aparte.feature.notes

private const val MAX_READ = 20

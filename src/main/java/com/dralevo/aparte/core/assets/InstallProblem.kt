package com.dralevo.aparte.core.assets

/** What went wrong with an install. */
sealed interface InstallProblem {
    /** Not enough free space for the assets. */
    data class NoSpace(val needed: Long, val free: Long) : InstallProblem

    /** A network failure. */
    data class Network(val message: String) : InstallProblem

    /** The server answered with an error status. */
    data class Server(val status: Int) : InstallProblem

    /** A file turned out to be corrupted. */
    data class Corrupted(val file: String) : InstallProblem

    /** Something on-device failed. */
    data class Disk(val message: String) : InstallProblem
}

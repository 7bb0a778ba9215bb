package com.dralevo.aparte.feature.meeting

/** Return to the newest line, animating unless Reduce Motion is on. */
internal suspend fun returnToNewest(following: Following, reduceMotion: Boolean) =
    following.returnToNewest(!reduceMotion)

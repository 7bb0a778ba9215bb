/*
 * Bundles a QueryRound with a list of Found; as a plain class, instances compare by identity.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.QueryRound

class LibraryRound(
    val round: QueryRound,
    val found: List<Found>,
)

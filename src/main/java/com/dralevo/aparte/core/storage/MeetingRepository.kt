package com.dralevo.aparte.core.storage

/**
 * The contract the app records and reads meetings through.
 *
 * It composes:
 * - [MeetingReader] — observe, find and load meetings;
 * - [MeetingWriter] — create, start, finish, and the recoveries;
 * - [SpeakerStore]  — the speakers of a meeting;
 * - [MeetingSearch] — search past speech and speech rate.
 */
interface MeetingRepository : MeetingReader, MeetingWriter, SpeakerStore, MeetingSearch

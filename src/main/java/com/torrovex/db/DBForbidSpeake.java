package com.torrovex.db;

/** The speaking bans, kept in the "forbidDB" database beside the mutes and tasks. */
public class DBForbidSpeake {
}

/*
 * Request states NONE, REQUESTING and FINISH, carrying no int codes, unlike the other enums here.
 */
package com.zalrevio.mobileplatform.schedule.entity;

public enum ScheduleHttpStatus {
    NONE,
    REQUESTING,
    FINISH,
}

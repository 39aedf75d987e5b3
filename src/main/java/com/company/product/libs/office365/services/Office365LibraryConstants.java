/*
 * Each list names the Graph application permissions for one kind of item, and some names appear in
 * several lists. List.of makes every list immutable, so these shared static references cannot be
 * changed by any caller.
 */
package com.company.product.libs.office365.services;

import java.util.List;

/**
 * The Graph application permissions that ExchangeGraphService's own calls need for each kind of item.
 */
public final class Office365LibraryConstants {
    public static final List<String> USER_MAILBOX_PERMISSIONS  = List.of("User.Read.All", "MailboxSettings.Read");
    public static final List<String> GROUP_MAILBOX_PERMISSIONS = List.of("Group.Read.All");
    public static final List<String> ONE_DRIVE_PERMISSIONS     = List.of("User.Read.All", "Files.Read.All");
    public static final List<String> SHARE_POINT_PERMISSIONS   = List.of("Sites.Read.All", "Group.Read.All", "User.Read.All");
    public static final List<String> TEAM_PERMISSIONS          = List.of("Group.Read.All", "Team.ReadBasic.All", "TeamMember.Read.All", "Channel.ReadBasic.All");

    /**
     * The private constructor stops anyone from creating an instance, because the class only holds
     * constants.
     */
    private Office365LibraryConstants() {
    }
}

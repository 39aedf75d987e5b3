/*
 * Command-line walk through ExchangeGraphService. It signs in with the client secret (certificate
 * null) and prints the permission checks, users, groups with member counts, OneDrives, teams with
 * members and channels, and finally SharePoint sites with their licensed members. Earlier results
 * feed later steps: licensedUserIds limits the OneDrives and sites that are read, and
 * mailboxTypeMap, filled while team members are read, is passed to site member collection. Only
 * ExchangeGraphServiceException is caught, and it ends the program with status 1.
 */
package com.company.product.libs.office365.services.graph.example;

import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 * Reads a tenant as a caller of the library does. Arguments: tenant id, client id, client secret,
 * SharePoint user name and password.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ExchangeGraphHostInfo hostInfo = new ExchangeGraphHostInfo(args[0], args[1], args[2], null);
        // debugMode false: request dumps are not written.
        LoggerInfo loggerInfo = new LoggerInfo(LoggerFactory.getLogger("graph"), LoggerFactory.getLogger("dump"), LoggerFactory.getLogger("exception"), false);
        // The service is closed before the catch block runs, so closing still happens on the
        // System.exit path.
        try (ExchangeGraphService service = new ExchangeGraphService(hostInfo, loggerInfo)) {
            System.out.println("Permissions: user mailboxes " + service.hasUserMailboxPermissions() + ", group mailboxes " + service.hasGroupMailboxPermissions()
                               + ", OneDrive " + service.hasOneDrivePermissions() + ", SharePoint " + service.hasSharePointPermissions()
                               + ", Teams " + service.hasTeamPermissions());
            List<User> users = service.getUsers().getUsers();
            for (User user : users) {
                System.out.println("User " + user.userPrincipalName + " (" + user.userType + ", " + user.assignedLicenses.size() + " licences)");
            }
            for (Group group : service.getGroups().getGroups()) {
                System.out.println("Group " + group.displayName + ": " + service.getGroupMembers(group.id).size() + " members");
            }
            // Users with at least one assigned licence; their ids are passed to getOneDrives and
            // getSharePointSites.
            List<String> licensedUserIds = users.stream().filter(user -> !user.assignedLicenses.isEmpty()).map(user -> user.id).collect(Collectors.toList());
            for (Drive drive : service.getOneDrives(licensedUserIds).getDrives()) {
                System.out.println("OneDrive " + drive.webUrl);
            }
            // Filled by getMembersOfTeam and later passed to collectMembersOfSite, which is why
            // the team loop runs first.
            Map<String, String> mailboxTypeMap = new HashMap<>();
            for (Team team : service.getTeams()) {
                List<Channel> channels = service.getChannelsOfTeam(team.id);
                System.out.println("Team " + team.displayName + ": members " + service.getMembersOfTeam(team.id, mailboxTypeMap) + ", channels "
                                   + channels.stream().map(channel -> channel.displayName).collect(Collectors.toList()));
            }
            // args[3] and args[4] are the SharePoint user name and password. The response also
            // carries one SharePointOnlineService per host.
            GetSharePointsResponse sites = service.getSharePointSites(args[3], args[4], licensedUserIds, hostInfo);
            for (Site site : sites.getSites()) {
                // Passing the response's map lets every site on a host share one service; both the
                // licence-counting list and the parent members are null.
                List<String> members = service.collectMembersOfSite(site, args[3], args[4], hostInfo, sites.getDomainSharePointOnlineServiceMap(), null,
                                                                    mailboxTypeMap, null);
                System.out.println("Site " + site.webUrl + ": licensed members " + members);
            }
        } catch (ExchangeGraphServiceException e) {
            // Prints the message and exits with 1; any other exception propagates out of main.
            System.out.println("Failed: " + e.getMessage());
            System.exit(1);
        }
    }
}

/*
 * Declares no members of its own; all behaviour comes from the inherited provider.
 */
package com.ixlatec.team.sport.demo.provider;

public class TeamCoachContentProvider extends com.ixlatec.team.sport.provider.TeamCoachContentProvider {

}

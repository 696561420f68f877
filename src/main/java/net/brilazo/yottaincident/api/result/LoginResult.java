/*
 * Login response holding token and account details, all as strings; it implements DbEntity rather
 * than extending BaseResult, so it carries no status fields.
 */
package net.brilazo.yottaincident.api.result;

import net.brilazo.yottaincident.db.DbEntity;

public class LoginResult implements DbEntity<Object> {
    public String access_token, expires_in, token_type, refresh_token;
    public String userId, userName, features, accountId, accountName, tokenExpires, tokenIssued;
    public String multipleAccounts;
    public String fromrefresh;
}

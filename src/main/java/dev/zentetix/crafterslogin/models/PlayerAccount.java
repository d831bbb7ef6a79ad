/*
 * A plain holder for one account. The five-argument constructor fills the identity and password
 * and stamps both times with a single clock reading. The empty constructor leaves every field at
 * its default, to be filled through the setters. No setter validates its input or keeps fields in
 * step. Changing the username through setUsername leaves usernameLower unchanged, so a caller who
 * renames must also set the lower-case form.
 */
package dev.zentetix.crafterslogin.models;

import java.util.UUID;

/**
 * One row of crafterslogin_accounts. Times are epoch milliseconds, 0 when unset.
 */
public class PlayerAccount {

    /**
     * Stays 0 until setId is called; neither constructor assigns it.
     */
    private int id;
    private String username;
    /**
     * Only the five-argument constructor derives this from the username; setUsername does not
     * touch it.
     */
    private String usernameLower;
    private UUID offlineUuid;
    /**
     * May be null. setMojangUuid and setPremiumUuid both write this same field.
     */
    private UUID mojangUuid;
    private String password;
    private boolean premium;
    private String email;
    private String lastIp;
    private String registrationIp;
    private boolean autoLoginEnabled;
    /**
     * Epoch milliseconds, 0 when unset. It is stored apart from the enabled flag above, and
     * neither constructor sets either of them.
     */
    private long autoLoginUntil;
    private long lastSeen;
    private long registrationDate;
    /**
     * Both counters start at 0 in either constructor.
     */
    private int totalLogins;
    private int failedAttempts;
    private String settings;
    /**
     * This and the other fields the constructor does not mention (email, the IPs, settings,
     * secretAnswer) stay null until their setter is called.
     */
    private String totpSecret;
    private String secretAnswer;

    public PlayerAccount() {
    }

    /**
     * A new account registered now. The lower-case name is derived from the username.
     *
     * @param username The player's name
     * @param uuid The offline UUID
     * @param password The password hash, empty for premium accounts
     * @param mojangUuid The Mojang UUID, or null
     * @param premium Whether the account logs in as premium
     */
    public PlayerAccount(String username, UUID uuid, String password, UUID mojangUuid, boolean premium) {
        this.username = username;
        // toLowerCase() without a locale follows the default locale. Under a Turkish locale, for
        // example, "ID" becomes a dotless "ıd" instead of "id". A null username throws here.
        this.usernameLower = username.toLowerCase();
        this.offlineUuid = uuid;
        this.password = password;
        this.mojangUuid = mojangUuid;
        this.premium = premium;
        // A single reading makes registrationDate and lastSeen exactly equal for a new account.
        long now = System.currentTimeMillis();
        this.registrationDate = now;
        this.lastSeen = now;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsernameLower() {
        return usernameLower;
    }

    public void setUsernameLower(String usernameLower) {
        this.usernameLower = usernameLower;
    }

    public UUID getOfflineUuid() {
        return offlineUuid;
    }

    public void setOfflineUuid(UUID offlineUuid) {
        this.offlineUuid = offlineUuid;
    }

    public UUID getMojangUuid() {
        return mojangUuid;
    }

    public void setMojangUuid(UUID mojangUuid) {
        this.mojangUuid = mojangUuid;
    }

    /**
     * Same field as {@link #setMojangUuid(UUID)}.
     */
    public void setPremiumUuid(UUID premiumUuid) {
        this.mojangUuid = premiumUuid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public String getRegistrationIp() {
        return registrationIp;
    }

    public void setRegistrationIp(String registrationIp) {
        this.registrationIp = registrationIp;
    }

    public boolean isAutoLoginEnabled() {
        return autoLoginEnabled;
    }

    public void setAutoLoginEnabled(boolean autoLoginEnabled) {
        this.autoLoginEnabled = autoLoginEnabled;
    }

    public long getAutoLoginUntil() {
        return autoLoginUntil;
    }

    public void setAutoLoginUntil(long autoLoginUntil) {
        this.autoLoginUntil = autoLoginUntil;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(long registrationDate) {
        this.registrationDate = registrationDate;
    }

    public int getTotalLogins() {
        return totalLogins;
    }

    public void setTotalLogins(int totalLogins) {
        this.totalLogins = totalLogins;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getTotpSecret() {
        return totpSecret;
    }

    public void setTotpSecret(String totpSecret) {
        this.totpSecret = totpSecret;
    }

    public String getSecretAnswer() {
        return secretAnswer;
    }

    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }
}

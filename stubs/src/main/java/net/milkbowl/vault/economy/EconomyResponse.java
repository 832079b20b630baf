/* Stand-in for Vault's economy API: only what the plugins of this project call. */
package net.milkbowl.vault.economy;

/**
 * Vault's has a response type and transactionSuccess(); this has neither.
 */
public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.errorMessage = errorMessage;
    }
}

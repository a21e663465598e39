/*
 * Lists the leaderboard and in-app product identifiers; RBIABManager decides consumable or
 * non-consumable handling by which array holds an id.
 */
package it.galsatia.redbitsdk;

/**
 * The app's ids on the game network and the store.
 */
public class RBAppConstants {

    public static final String[] kLeaderboardsIDAndroid = {"uptap_leaderboard_best", "uptap_leaderboard_taps"};

    // Consumables
    public static final String[] kIABCItemsIDs = {"it.tinygames.uptap.coins_small", "it.tinygames.uptap.coins_large"};

    // Non-consumables
    public static final String[] kIABNCItemsIDs = {"it.tinygames.uptap.remove_ads"};
}

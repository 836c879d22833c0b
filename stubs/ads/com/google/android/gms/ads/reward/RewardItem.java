// Stand-in for the ad service's reward (not served here): the app reads nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem {
}

// Stand-in for the GroMore ad SDK (see README): only the members this module calls.
package com.bytedance.msdk.api.reward;

import java.util.Map;

public interface RewardItem {
    String getRewardName();

    float getAmount();

    Map<String, Object> getCustomData();
}

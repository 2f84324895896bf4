package com.milavio.features.environment_selector

import com.milavio.R

/**
 * The server environments the app can talk to. Each one reads its base URL from a setting
 * (a string resource, overridable through the preferences), and all of them point at this machine
 * by default.
 */
enum class Environment(val baseUrlResId: Int) {
    STAGE(R.string.base_url_stage),
    LUSHA(R.string.base_url_lusha),
    PRODUCTION(R.string.base_url_production)
}

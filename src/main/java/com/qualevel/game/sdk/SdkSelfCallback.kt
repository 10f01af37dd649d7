package com.qualevel.game.sdk

/**
 * Callback handed to SdkAction.getAudi.
 */
interface SdkSelfCallback

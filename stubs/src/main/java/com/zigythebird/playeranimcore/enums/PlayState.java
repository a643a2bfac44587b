// Stand-in for the player animation library: whether a controller's state handler keeps its animation.
package com.zigythebird.playeranimcore.enums;

public enum PlayState { CONTINUE, STOP }

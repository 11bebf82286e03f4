package com.cynelor.laguunguband;

/**
 * How remote audio is played: STREAM plays it straight from the network.
 */
public enum StreamType {
    STREAM
}

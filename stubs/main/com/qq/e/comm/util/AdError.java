// Stand-in for the error type of an ad service's SDK, handed to SplashADListener.onNoAD.
package com.qq.e.comm.util;

public class AdError {
}

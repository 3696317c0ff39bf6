/** Stand-in for the Umeng social SDK's QZone share content. */
package com.umeng.socialize.media;

public class QZoneShareContent extends ShareContent {
}

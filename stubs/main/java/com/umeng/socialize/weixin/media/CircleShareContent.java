/** Stand-in for the Umeng social SDK's WeChat moments share content. */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;

public class CircleShareContent extends ShareContent {
}

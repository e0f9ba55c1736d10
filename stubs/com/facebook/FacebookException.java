// Stand-in for the Facebook SDK's sharing (see README): a sign-in social service, not rebuilt here.
package com.facebook;

public class FacebookException extends RuntimeException {
}

package com.gardalio.mobile.android.security;

/** Empty placeholder class. **/
class SecurityPlaceholder
{
}

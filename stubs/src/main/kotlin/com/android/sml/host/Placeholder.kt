package com.android.sml.host

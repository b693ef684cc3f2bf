package com.android.studio.ml.bot.ui

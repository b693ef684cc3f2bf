package com.google.aiplugin.rag.internal

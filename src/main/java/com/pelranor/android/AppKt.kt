package com.pelranor.android

package com.ralvovel.mobile;

parcelable LocationResult;

package com.selvibex.majik.radio;

parcelable RadioState;

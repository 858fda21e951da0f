package com.rallelix.diodict.common.util

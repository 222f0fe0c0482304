package com.zentano.shuhe.sync

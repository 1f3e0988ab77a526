package ua.sybetix.securechat

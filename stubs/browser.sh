#!/bin/sh
# Stands in for the system browser: records the address it was asked to open in
# browser-opened.log, in the folder it was started from.
echo "$1" >> browser-opened.log

#!/bin/sh
# Stand-in for the app's backend: makes the placeholder images and the short clip it serves.
# Plain solid-colour PNGs and a ten-second test clip, made with Debian's ffmpeg (apt-get install -y ffmpeg).
set -e
cd "$(dirname "$0")/data"
mkdir -p images media/hls files

png() { # name colour size
    ffmpeg -hide_banner -loglevel error -y -f lavfi -i "color=c=$2:s=$3" -frames:v 1 "images/$1.png"
}

i=1
for c in 0x8e44ad 0xc0392b 0x2471a3 0x1e8449; do
    png "movie_${i}_poster" "$c" 240x360
    png "movie_${i}_backdrop" "$c" 480x270
    i=$((i + 1))
done
i=1
for c in 0x117a65 0xb9770e 0x6c3483; do
    png "show_${i}_poster" "$c" 240x360
    png "show_${i}_backdrop" "$c" 480x270
    i=$((i + 1))
done
i=1
for c in 0xd35400 0x2e86c1 0x28b463; do
    png "channel_${i}_logo" "$c" 200x200
    i=$((i + 1))
done
i=1
for c in 0x148f77 0x7d3c98; do
    png "sport_${i}_poster" "$c" 240x360
    png "sport_${i}_backdrop" "$c" 480x270
    i=$((i + 1))
done
i=1
for c in 0x922b21 0x1a5276 0x0e6655 0x6e2c00 0x7d6608 0x884ea0; do
    png "genre_${i}" "$c" 300x170
    i=$((i + 1))
done
i=1
for c in 0x5d6d7e 0x85929e 0x566573 0x717d7e 0x4d5656 0x626567; do
    png "person_${i}" "$c" 200x200
    i=$((i + 1))
done
png "user_avatar" 0x34495e 128x128
png "auth_background" 0x17202a 480x270
png "pix_qr" 0xfdfefe 300x300

# Ten seconds of a test pattern with a tone: progressive MP4 and HLS (one-second segments)
ffmpeg -hide_banner -loglevel error -y -f lavfi -i testsrc2=size=160x90:rate=15 \
    -f lavfi -i sine=frequency=440:sample_rate=22050 -t 10 \
    -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 15 -b:v 30k \
    -c:a aac -b:a 16k -ac 1 -movflags +faststart media/clip.mp4
rm -f media/hls/*
ffmpeg -hide_banner -loglevel error -y -i media/clip.mp4 -c copy -f hls -hls_time 1 \
    -hls_playlist_type vod -hls_segment_filename media/hls/segment_%d.ts media/hls/clip.m3u8

# The file offered as the app update: not an installable package, so the app's own check refuses it
printf 'Stand-in app update download. Not an installable package.\n' > files/readme.txt
rm -f files/app-update.apk
(cd files && python3 -c "import zipfile; z=zipfile.ZipFile('app-update.apk','w'); z.write('readme.txt'); z.close()")
rm -f files/readme.txt

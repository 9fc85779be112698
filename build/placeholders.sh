#!/usr/bin/env bash
# Makes the placeholder art (one solid shape each, with a word on buttons), assets/data.zip and
# the two fonts, once; their output is committed. Needs ImageMagick and fonts-dejavu-core.
set -euo pipefail
cd "$(dirname "$0")/../src/main"
font=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
d=res/drawable

# name, background colour, word (empty for none), size, text size
png() {
    convert -size "${4:-160x64}" "xc:$2" -font "$font" -fill white -gravity center -pointsize "${5:-20}" \
        -annotate 0 "$3" -strip "$1"
}

png $d/ic_launcher.png '#075E54' 'WC' 96x96
png $d/ic_chk_fill.png '#25D366' '' 48x48
png $d/ic_chk_empty.png '#B0BEC5' '' 48x48
for tool in blur gradient color rotate effect; do
    word=$(tr a-z A-Z <<< "${tool:0:1}")${tool:1}
    # Five share the editor's bottom bar: 64 dp each on a 320 dp screen.
    png $d/img_${tool}_normal.png '#37474F' "$word" 64x48 12
    png $d/img_${tool}_press.png '#25D366' "$word" 64x48 12
done
png $d/btn_select_photo.png '#075E54' 'Select photo' 240x96
png $d/btn_my_creation.png '#075E54' 'My creations' 240x96
png $d/btn_more.png '#37474F' 'More' 96x64
png $d/btn_ads.png '#E53935' 'Ads' 96x64
png $d/btn_gallery.png '#075E54' 'Gallery'
png $d/btn_camera.png '#075E54' 'Camera'
png $d/btn_close.png '#E53935' 'Close' 96x64
# Top-bar buttons: the editor's four fit a 320 dp screen.
png $d/btn_back.png '#37474F' 'Back' 72x48 16
png $d/btn_done.png '#25D366' 'Done' 72x48 16
png $d/btn_flip_h.png '#37474F' 'Flip H' 72x48 16
png $d/btn_flip_v.png '#37474F' 'Flip V' 72x48 16
png $d/btn_share.png '#37474F' 'Share' 72x48 16
png $d/btn_delete.png '#E53935' 'Delete' 72x48 16
png $d/btn_select.png '#37474F' 'Select' 72x48 16
png $d/btn_set.png '#075E54' 'Set picture'

# The ads server stand-in's images.
a=../../stubs/ads-server
png $a/pixel_painter_media.png '#1E88E5' 'Pixel Painter' 480x240
png $a/pixel_painter_icon.png '#1E88E5' 'PP' 96x96
png $a/sticker_stack_media.png '#8E24AA' 'Sticker Stack' 480x240
png $a/sticker_stack_icon.png '#8E24AA' 'SS' 96x96

rm -rf /tmp/placeholder-data && mkdir -p /tmp/placeholder-data/data/gradient
colours=('#E53935' '#1E88E5' '#8E24AA' '#FDD835')
for i in 0 1 2 3; do
    png /tmp/placeholder-data/data/gradient/gradient$((i + 1)).png "${colours[$i]}" '' 256x256
done
rm -f assets/data.zip
(cd /tmp/placeholder-data && zip -qrX - data) > assets/data.zip

cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf assets/alex.ttf
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-ExtraLight.ttf assets/alexlight.ttf

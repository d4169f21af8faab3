# 第二关 (the second level): inside the gate, soldiers, a rifleman and crates in the way
size 960 320
color 504838
image 0 /map1.png 0 0
image 0 /house.png 260 40
image 0 /house.png 620 40
block 0 0 960 196
block 0 312 960 8
sprite xz.an xz 300 230
sprite xz.an xz 560 290
sprite tw1.an dj 400 240 level=1
sprite tw1.an dj 640 280 level=1
sprite qb.an dj 760 230 level=1
sprite ss.an dj 860 260 level=1
script:999{
dialog(城里的清兵拿着枪，小心他的子弹！,tx.an,zj,李青,down)
}
script:700{
dialog(那边有个探子，我悄悄跟上去。,tx.an,zj,李青,down)
addhp()
loadmap(map3,40,250,nopj)
}
